package uk.ac.ixvania.cs.subject_choice;

/**
 * A questionnaire item: its text and the Holland code it scores.
 */
public class Question {

    private final String text;
    private final String holland_code;

    public Question(String text, String holland_code) {
        this.text = text;
        this.holland_code = holland_code;
    }
}
