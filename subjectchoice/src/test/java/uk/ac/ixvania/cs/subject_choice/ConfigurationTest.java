package uk.ac.ixvania.cs.subject_choice;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigurationTest {

    static Configuration c;

    @BeforeAll
    static void load() throws Exception {
        c = new Configuration();
    }

    @Test
    void loadsInstitutionsAndTables() {
        assertEquals(asList("greenfield_academy", "hillside_high"), c.getSchools());
        assertEquals(asList("northgate_university"), c.getUniversities());
        assertEquals(6, c.getActivities().size());
        assertEquals(7, c.getOccupations().size());
        assertEquals(4, c.getJACSSubjectAreaCodes().size());
    }

    @Test
    void classifiesCodes() {
        assertTrue(c.isPupilCode("GA1001"));
        assertFalse(c.isStudentCode("GA1001"));
        assertEquals("greenfield_academy", c.getInstitution("GA1001"));
        assertTrue(c.isStudentCode("NU3001"));
        assertFalse(c.isPupilCode("NU3001"));
        assertTrue(c.isAdminCode("ADMIN01"));
        assertFalse(c.isValidCode("ADMIN01"));
        assertFalse(c.isValidCode("NOPE"));
        assertFalse(c.isPupilCode("NOPE"));
        assertTrue(c.isPupilCode(c.getAPupilCode()));
        assertTrue(c.isStudentCode(c.getAStudentCode()));
        assertTrue(c.isPupilCode(c.getAValidCode()));
    }

    @Test
    void looksUpTables() {
        assertEquals(asList("Maths", "Physics", "Chemistry", "Economics"), c.getSchoolSubjects("greenfield_academy"));
        assertEquals(asList("Maths", "Physics"), c.getDegrees("northgate_university").get("Physics"));
        assertEquals(asList("Physics", "Economics"), c.getSubjectLinks().get("greenfield_academy").get("Maths"));
        assertSame(c.getOccupations().get(7), c.getQuestion(7));
        assertEquals("Physics", c.getJACSDetailedSubjectCodes().get("F300"));
        assertEquals(asList("Physics"), c.getJACSPrincipalSubjectCodes().get("F3"));
        assertEquals(asList("I", "R"), c.getJACSPrincipalSubjectToHollandCodesMapping().get("F3"));
        assertTrue(c.getHollandCodeDescriptions().get("R").startsWith("Realistic"));
        assertEquals("F300", c.getLegacySubjectCodes().get("PHYS"));
    }

    @Test
    void fallsBackToGenericSubjectsAndLinks() {
        assertEquals(asList("Maths", "English", "Biology", "History"), c.getSchoolSubjects("hillside_high"));
        assertEquals(asList("Physics"), c.getSubjectLinks().get("hillside_high").get("Maths"));
        assertEquals(asList("History"), c.getSubjectLinks().get("northgate_university").get("English"));
        assertNull(c.getSubjectLinks().get("greenfield_academy").get("English"));
    }

    @Test
    void transientCodesAreAlsoValid() {
        assertTrue(c.isTransientCode("GA9001"));
        assertTrue(c.isPupilCode("GA9001"));
        assertFalse(c.isTransientCode("GA1001"));
    }

    @Test
    void codeInSchoolAndUniversityBelongsToUniversity() {
        assertEquals("northgate_university", c.getInstitution("BOTH01"));
        assertTrue(c.isStudentCode("BOTH01"));
        assertFalse(c.isPupilCode("BOTH01"));
    }

    @Test
    void activityWinsOverOccupationWithSameNumber() {
        assertSame(c.getActivities().get(1), c.getQuestion(1));
        assertNotSame(c.getOccupations().get(1), c.getQuestion(1));
        assertNull(c.getQuestion(99));
    }
}
