// Hands the tapped answer's id to the app through the "Android" interface that QuestionFragment adds.
function answerButtonClicked(id) {
    Android.answerButtonClicked(id);
}
