/*
 * Loads one Configuration before all tests and checks it against the configuration resources on
 * the test classpath: institution lists and table sizes, how codes are classified, table lookups,
 * fallback to generic subjects and links, and which question wins when numbers clash. The expected
 * values come from those resource files, so editing the files means editing these assertions.
 */
package uk.ac.ixvania.cs.subject_choice;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigurationTest {

    static Configuration configuration;

    @BeforeAll
    static void load() throws Exception {
        configuration = new Configuration();
    }

    @Test
    void loadsInstitutionsAndTables() {
        // assertEquals on lists compares element by element, so the order of the names is part of
        // what is checked.
        assertEquals(asList("greenfield_academy", "hillside_high"), configuration.getSchools());
        assertEquals(asList("northgate_university"), configuration.getUniversities());
        assertEquals(6, configuration.getActivities().size());
        assertEquals(7, configuration.getOccupations().size());
        assertEquals(4, configuration.getJACSSubjectAreaCodes().size());
    }

    @Test
    void classifiesCodes() {
        assertTrue(configuration.isPupilCode("GA1001"));
        assertFalse(configuration.isStudentCode("GA1001"));
        assertEquals("greenfield_academy", configuration.getInstitution("GA1001"));
        assertTrue(configuration.isStudentCode("NU3001"));
        assertFalse(configuration.isPupilCode("NU3001"));
        assertTrue(configuration.isAdminCode("ADMIN01"));
        // An admin code is recognised but not valid, which is why AccessCodeReport tests both
        // before rejecting a code.
        assertFalse(configuration.isValidCode("ADMIN01"));
        assertFalse(configuration.isValidCode("NOPE"));
        assertFalse(configuration.isPupilCode("NOPE"));
        // Each getA...Code helper must return a code of its own kind, and getAValidCode is
        // expected to return a pupil code with these resources.
        assertTrue(configuration.isPupilCode(configuration.getAPupilCode()));
        assertTrue(configuration.isStudentCode(configuration.getAStudentCode()));
        assertTrue(configuration.isPupilCode(configuration.getAValidCode()));
    }

    @Test
    void looksUpTables() {
        assertEquals(asList("Maths", "Physics", "Chemistry", "Economics"), configuration.getSchoolSubjects("greenfield_academy"));
        assertEquals(asList("Maths", "Physics"), configuration.getDegrees("northgate_university").get("Physics"));
        assertEquals(asList("Physics", "Economics"), configuration.getSubjectLinks().get("greenfield_academy").get("Maths"));
        // assertSame requires getQuestion to return the very occupation object held in the table,
        // not an equal one.
        assertSame(configuration.getOccupations().get(7), configuration.getQuestion(7));
        assertEquals("Physics", configuration.getJACSDetailedSubjectCodes().get("F300"));
        assertEquals(asList("Physics"), configuration.getJACSPrincipalSubjectCodes().get("F3"));
        assertEquals(asList("I", "R"), configuration.getJACSPrincipalSubjectToHollandCodesMapping().get("F3"));
        assertTrue(configuration.getHollandCodeDescriptions().get("R").startsWith("Realistic"));
        assertEquals("F300", configuration.getLegacySubjectCodes().get("PHYS"));
    }

    @Test
    void fallsBackToGenericSubjectsAndLinks() {
        assertEquals(asList("Maths", "English", "Biology", "History"), configuration.getSchoolSubjects("hillside_high"));
        assertEquals(asList("Physics"), configuration.getSubjectLinks().get("hillside_high").get("Maths"));
        assertEquals(asList("History"), configuration.getSubjectLinks().get("northgate_university").get("English"));
        // A subject with no link gives null rather than an empty list.
        assertNull(configuration.getSubjectLinks().get("greenfield_academy").get("English"));
    }

    @Test
    void transientCodesAreAlsoValid() {
        assertTrue(configuration.isTransientCode("GA9001"));
        assertTrue(configuration.isPupilCode("GA9001"));
        assertFalse(configuration.isTransientCode("GA1001"));
    }

    @Test
    void codeInSchoolAndUniversityBelongsToUniversity() {
        // BOTH01 is listed for a school and a university; the university must win for the
        // institution and for the pupil and student flags alike.
        assertEquals("northgate_university", configuration.getInstitution("BOTH01"));
        assertTrue(configuration.isStudentCode("BOTH01"));
        assertFalse(configuration.isPupilCode("BOTH01"));
    }

    @Test
    void activityWinsOverOccupationWithSameNumber() {
        // When an activity and an occupation share a number, the activity is returned; a number in
        // neither table gives null.
        assertSame(configuration.getActivities().get(1), configuration.getQuestion(1));
        assertNotSame(configuration.getOccupations().get(1), configuration.getQuestion(1));
        assertNull(configuration.getQuestion(99));
    }
}
