/*
 * Loads a Configuration and, for each code given as an argument, prints either that it is not
 * valid or its pupil, student, admin and transient flags with its institution, followed by that
 * institution's school subjects for a pupil code and its degrees for a student code.
 */
package uk.ac.ixvania.cs.subject_choice;

import java.io.IOException;

/**
 * Example: loads the configuration and reports on each access code given on the command line.
 */
public class AccessCodeReport {

    public static void main(String[] args) throws IOException {
        Configuration configuration = new Configuration();
        for( String code : args ) {
            // Admin codes must pass this check too, because isValidCode is false for them, as
            // ConfigurationTest asserts for ADMIN01.
            if( !configuration.isValidCode(code) && !configuration.isAdminCode(code) ) {
                System.out.println(code + ": not a valid code");
                continue;
            }
            String institution = configuration.getInstitution(code);
            System.out.println(code + ": valid=" + configuration.isValidCode(code)
                    + " pupil=" + configuration.isPupilCode(code)
                    + " student=" + configuration.isStudentCode(code)
                    + " admin=" + configuration.isAdminCode(code)
                    + " transient=" + configuration.isTransientCode(code)
                    + " institution=" + institution);
            if( configuration.isPupilCode(code) ) {
                System.out.println("  subjects: " + configuration.getSchoolSubjects(institution));
            }
            if( configuration.isStudentCode(code) ) {
                System.out.println("  degrees: " + configuration.getDegrees(institution));
            }
        }
    }
}
