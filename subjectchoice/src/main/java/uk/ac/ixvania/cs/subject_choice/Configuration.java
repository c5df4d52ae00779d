/*
 * Loads classpath resources under /config once, in the constructor, into fields that the getters
 * then return directly. Institution names are the directory entries under the school and
 * university roots; access codes come from every non-reserved leaf file below each institution,
 * and subject lists, degree tables and subject links come from fixed CSV names inside each
 * institution directory, with generic fallbacks for subjects and links. Admin codes come from
 * every file under the admin root, and questionnaire, JACS and Holland tables from fixed files
 * under the questionnaire root.
 */
package uk.ac.ixvania.cs.subject_choice;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import uk.ac.ixvania.cs.utilities.FileManipulation;
import uk.ac.ixvania.cs.utilities.dataset.DataSet;

/**
 * Class to read resources from configuration files and also to abstract some 'key' constants.  
 */
public class Configuration {

    /**
     * Path strings are handed to Class.getResourceAsStream, where the leading slash makes them
     * resolve from the classpath root rather than from this class's package.
     */
    private static final Path CONFIG_ROOT = Paths.get("/config");
    public static final Path CONFIG_SCHOOL_ROOT = CONFIG_ROOT.resolve("school");
    public static final Path CONFIG_UNIVERSITY_ROOT = CONFIG_ROOT.resolve("university");
    private static final Path CONFIG_GENERIC_ROOT = CONFIG_ROOT.resolve("generic");
    private static final Path CONFIG_ADMIN_ROOT = CONFIG_ROOT.resolve("admin");
    private static final Path CONFIG_QUESTIONNAIRE_ROOT = CONFIG_ROOT.resolve("questionnaire");

    private static final String SCHOOL_SUBJECTS_FILE_NAME = "school_subjects.csv";
    private static final String DEGREE_SUBJECTS_FILE_NAME = "degree_subjects.csv";
    private static final String SUBJECT_LINKS_FILE_NAME = "subject_links.csv";
    private static final String TRANSIENT_ACCESS_CODES_FILE_NAME = "access_codes_not_recorded.csv";
    private static final String ACTIVITY_QUESTIONS_FILE_NAME = "activities.csv";
    private static final String OCCUPATION_QUESTIONS_FILE_NAME = "occupations.csv";

    private static final String HOLLAND_CODE_DESCRIPTIONS_FILE_NAME = "Holland_code_descriptions.csv";
    private static final String JACS_DETAILED_SUBJECT_CODES_FILE_NAME = "JACS_detailed_subject_codes.csv";
    private static final String JACS_PRINCIPAL_SUBJECT_CODES_FILE_NAME = "JACS_principal_subject_codes.csv";
    private static final String JACS_SUBJECT_AREA_CODES_FILE_NAME = "JACS_subject_area_codes.csv";
    private static final String JACS_PRINCIPAL_SUBJECT_TO_HOLLAND_CODES_FILE_NAME = "JACS_principal_subject_to_Holland_codes.csv";
    private static final String LEGACY_SUBJECT_CODES_FILE_NAME = "legacy_subject_codes.csv";

    /**
     * Only the directory listing helper receives this loader; the file reads themselves go through
     * Configuration.class.
     */
    private static final ClassLoader CLASS_LOADER = Configuration.class.getClassLoader();

    /**
     * Subject files that sit beside access code files in institution directories; every other leaf
     * name there, including the transient access code file, is read as a list of access codes.
     */
    private static final List<String> RESERVED_FILE_NAMES = Arrays.asList(SCHOOL_SUBJECTS_FILE_NAME, DEGREE_SUBJECTS_FILE_NAME, SUBJECT_LINKS_FILE_NAME);

    private final List<String> schools = new ArrayList<>();
    private final List<String> universities = new ArrayList<>();
    /**
     * Maps each access code to the top-level institution directory name it was found under; a code
     * listed twice keeps the last load, so a university entry replaces a school entry with the
     * same code.
     */
    private final Map<String, String> access_codes = new HashMap<>();
    /**
     * Codes from transient files are also stored in access_codes; a code listed twice appears
     * twice here.
     */
    private final List<String> transient_access_codes = new ArrayList<>();
    private final List<String> admin_access_codes = new ArrayList<>();
    private final Map<String, List<String>> school_subjects = new HashMap<>();
    /**
     * University name to a map from the first column of its degree file to that record's remaining
     * columns.
     */
    private final Map<String, Map<String, List<String>>> degrees = new HashMap<>();
    /**
     * Keyed by both school and university names, since loadSubjectLinks fills it once per root.
     */
    private final Map<String, Map<String, List<String>>> subject_links = new HashMap<>();
    /**
     * Linked maps keep each file's record order for callers that iterate them.
     */
    private final Map<String, List<String>> JACS_subject_area_codes = new LinkedHashMap<>();
    private final Map<String, List<String>> JACS_principal_subject_codes = new LinkedHashMap<>();
    private final Map<String, List<String>> JACS_principal_subject_to_Holland_codes = new LinkedHashMap<>();
    private final Map<String, String> JACS_detailed_subject_codes = new LinkedHashMap<>();
    private final Map<String, String> Holland_code_descriptions = new HashMap<>();
    private final Map<String, String> legacy_subject_codes = new HashMap<>();
    private final Map<Integer, Question> activities = new LinkedHashMap<>();
    private final Map<Integer, Question> occupations = new LinkedHashMap<>();

    /**
     * Runs each loader once; failures to list a resource directory reach the caller as
     * RuntimeException from the private loaders.
     */
    Configuration() throws IOException {

        loadInstitutions(schools, CONFIG_SCHOOL_ROOT);
        loadInstitutions(universities, CONFIG_UNIVERSITY_ROOT);
        loadAccessCodes(access_codes, transient_access_codes, CONFIG_SCHOOL_ROOT);
        loadAccessCodes(access_codes, transient_access_codes, CONFIG_UNIVERSITY_ROOT);
        loadAdminAccessCodes(admin_access_codes);
        loadSchoolSubjects(school_subjects);
        loadDegrees(degrees);
        loadSubjectLinks(subject_links, CONFIG_SCHOOL_ROOT);
        loadSubjectLinks(subject_links, CONFIG_UNIVERSITY_ROOT);
        loadMapList(JACS_subject_area_codes, JACS_SUBJECT_AREA_CODES_FILE_NAME);
        loadMap(JACS_detailed_subject_codes, JACS_DETAILED_SUBJECT_CODES_FILE_NAME);
        loadMapList(JACS_principal_subject_codes, JACS_PRINCIPAL_SUBJECT_CODES_FILE_NAME);
        loadMap(Holland_code_descriptions, HOLLAND_CODE_DESCRIPTIONS_FILE_NAME);
        loadMapList(JACS_principal_subject_to_Holland_codes, JACS_PRINCIPAL_SUBJECT_TO_HOLLAND_CODES_FILE_NAME);
        loadMap(legacy_subject_codes, LEGACY_SUBJECT_CODES_FILE_NAME);
        loadQuestions(activities, ACTIVITY_QUESTIONS_FILE_NAME);
        loadQuestions(occupations, OCCUPATION_QUESTIONS_FILE_NAME);
    }

    /**
     * Null for a name that is not a school directory.
     */
    public List<String> getSchoolSubjects(String institution) {
        return school_subjects.get(institution);
    }

    /**
     * Returns the live list, as the other getters do, so changes made by callers alter this
     * configuration.
     */
    List<String> getSchools() {
        return schools;
    }

    public List<String> getUniversities() {
        return universities;
    }

    /**
     * Null for a name that is not a university; a university without a degree file maps to an
     * empty map.
     */
    public Map<String, List<String>> getDegrees(String institution) {
        return degrees.get(institution);
    }

    /**
     * Null when the code is unknown.
     */
    public String getInstitution(String access_code) {
        return access_codes.get(access_code);
    }

    public Map<Integer, Question> getActivities() {
        return activities;
    }

    public Map<Integer, Question> getOccupations() {
        return occupations;
    }

    /**
     * True only when the code is known and its institution is a school directory name; a name
     * present under both roots makes its codes both pupil and student codes.
     */
    public boolean isPupilCode(String access_code) {
        return isValidCode(access_code) && schools.contains(access_codes.get(access_code));
    }

    public boolean isStudentCode(String access_code) {
        return isValidCode(access_code) && universities.contains(access_codes.get(access_code));
    }

    public boolean isValidCode(String access_code) {
        return access_codes.containsKey(access_code);
    }

    /**
     * Admin codes are kept apart from access_codes, so isValidCode is false for them unless the
     * same code is also listed for an institution.
     */
    public boolean isAdminCode(String access_code) {
        return admin_access_codes.contains(access_code);
    }

    public boolean isTransientCode(String access_code) {
        return transient_access_codes.contains(access_code);
    }

    /**
     * Prefers a pupil code and falls back to a student code; null when neither exists.
     */
    public String getAValidCode() {
        String code = getAPupilCode();
        return code != null ? code : getAStudentCode();
    }

    public String getAStudentCode() {
        return getACode(universities);
    }

    public String getAPupilCode() {
        return getACode(schools);
    }

    /**
     * Activities are checked first, so a number present in both maps gives the activity question;
     * null when neither holds it.
     */
    Question getQuestion(int question_number) {
        return activities.containsKey(question_number) ? activities.get(question_number) : occupations.get(question_number);
    }

    Map<String, Map<String, List<String>>> getSubjectLinks() {
        return subject_links;
    }

    public Map<String, String> getJACSDetailedSubjectCodes() { return JACS_detailed_subject_codes; }

    public Map<String, List<String>> getJACSSubjectAreaCodes() { return JACS_subject_area_codes; }

    public Map<String, List<String>> getJACSPrincipalSubjectCodes() { return JACS_principal_subject_codes; }

    public Map<String, List<String>> getJACSPrincipalSubjectToHollandCodesMapping() { return JACS_principal_subject_to_Holland_codes; }

    public Map<String, String> getHollandCodeDescriptions() { return Holland_code_descriptions; }
    
    Map<String, String> getLegacySubjectCodes() { return legacy_subject_codes; }

    /**
     * Loaders treat a null result as an empty file.
     */
    public static DataSet getDataSetFromResourcePath( Path file_path) {
        try {
            return new DataSet(new InputStreamReader(Configuration.class.getResourceAsStream(file_path.toString())));
        }
        catch (NullPointerException e) {
            // A missing resource gives a null stream.
            return null;
        }
    }

    /**
     * Each top-level entry under the root is taken as an institution name, and its whole subtree
     * is scanned under that name.
     */
    private static void loadAccessCodes(Map<String, String> access_codes, List<String> transient_access_codes, Path institutions_root) {

        try {
            for( String institution : FileManipulation.getResourceDirectoryEntries(institutions_root, CLASS_LOADER)) {
                loadAccessCodes(access_codes, transient_access_codes, institution, institutions_root.resolve( institution));
            }
        } catch (IOException e) {
            throw new RuntimeException("Couldn't read codes from root: " + institutions_root + " - " + e.getMessage());
        }
    }

    /**
     * Depth-first walk: every entry is recursed into before it is judged, and it counts as a file
     * only when listing it yields no entries; codes in nested files are still credited to the
     * top-level institution.
     */
    private static void loadAccessCodes(Map<String, String> access_codes, List<String> transient_access_codes, String institution, Path institution_directory_path) throws IOException {

        for( String entry_name : FileManipulation.getResourceDirectoryEntries(institution_directory_path, CLASS_LOADER) ) {
            Path entry_path = institution_directory_path.resolve(entry_name);
            // Entries may themselves be directories holding further access code files.
            loadAccessCodes(access_codes, transient_access_codes, institution, entry_path);
            // The reserved check uses the bare entry name, so reserved names are skipped at any
            // depth.
            if( isAccessCodeFile( entry_name ) && FileManipulation.getResourceDirectoryEntries(entry_path, CLASS_LOADER).isEmpty() ) {
                loadAccessCodesFromFile(access_codes, transient_access_codes, institution, entry_name, entry_path);
            }
        }
    }

    private static void loadAccessCodesFromFile(Map<String, String> access_codes, List<String> transient_access_codes, String institution, String access_code_file_name, Path access_code_file_path) {
        DataSet data_set = Configuration.getDataSetFromResourcePath(access_code_file_path);
        if( data_set != null) {
            for (List<String> record : data_set.getRecords()) {
                // Only the first column of each record is used.
                String code = record.get(0);
                access_codes.put(code, institution);
                if( isTransientAccessCodeFile(access_code_file_name)) {
                    transient_access_codes.add(code);
                }
            }
        }
    }

    /**
     * The first column is parsed as the question number, so a non-numeric value throws
     * NumberFormatException; the second and third columns go to Question, and a repeated number
     * keeps the later record.
     */
    private static void loadQuestions(Map<Integer, Question> questions, String file_name) throws IOException {
        for (List<String> record : getDataSetFromFileName(file_name).getRecords()) {
            questions.put(Integer.parseInt(record.get(0)), new Question(record.get(1), record.get(2)));
        }
    }

    /**
     * Each value is a fresh list, e.g. record [A, x, y] stores A -> [x, y]; a later record with
     * the same key replaces the earlier one.
     */
    private static void loadMapList(Map<String, List<String>> map, String file_name) throws IOException {
        for (List<String> record : getDataSetFromFileName(file_name).getRecords()) {
            map.put(record.get(0), copyListAfterFirstElement(record));
        }
    }

    /**
     * Only the first two columns are used; a later duplicate key wins.
     */
    private static void loadMap(Map<String, String> map, String file_name) throws IOException {
        for (List<String> record : getDataSetFromFileName(file_name).getRecords()) {
            map.put(record.get(0), record.get(1));
        }
    }

    /**
     * Each directory entry name under the root becomes an institution name, in the order the
     * listing returns them.
     */
    private static void loadInstitutions(List<String> institutions, Path resource_root) {

        try {
            institutions.addAll(FileManipulation.getResourceDirectoryEntries(resource_root, CLASS_LOADER));
        } catch (IOException e) {
            throw new RuntimeException("Couldn't read codes from root: " + resource_root);
        }
    }

    /**
     * The generic list is read once; a school whose own file is missing or has no records gets its
     * own copy through addAll, so editing one school's list does not change another's.
     */
    private static void loadSchoolSubjects(Map<String, List<String>> school_subjects) {

        try {
            List<String> generic_subjects = loadRecords(CONFIG_GENERIC_ROOT.resolve(SCHOOL_SUBJECTS_FILE_NAME));
            for (String school : FileManipulation.getResourceDirectoryEntries(CONFIG_SCHOOL_ROOT, CLASS_LOADER)) {

                List<String> subjects_for_school = loadRecords(CONFIG_SCHOOL_ROOT.resolve(school).resolve(SCHOOL_SUBJECTS_FILE_NAME));
                if( subjects_for_school.isEmpty() ) {
                    subjects_for_school.addAll(generic_subjects);
                }
                school_subjects.put(school, subjects_for_school);
            }
        } catch (IOException e) {
            throw new RuntimeException("Couldn't read subjects from root: " + CONFIG_SCHOOL_ROOT);
        }
    }

    /**
     * Keeps only the first column of each record.
     */
    private static List<String> loadRecords(Path path) throws IOException {
        return loadRecords(path, (record) -> record.get(0));
    }

    /**
     * Returns an empty list, never null, for a missing resource, which lets callers test isEmpty
     * to choose a fallback.
     */
    private static <T> List<T> loadRecords(Path path, Function<List<String>, T> mapper) {
        List<T> records = new ArrayList<>();
        DataSet data_set = getDataSetFromResourcePath(path);
        if (data_set != null) {
            for (List<String> record : data_set.getRecords()) {
                records.add(mapper.apply(record));
            }
        }
        return records;
    }

    /**
     * A name found under both roots ends with the value from the root loaded second, the
     * university root.
     */
    private static void loadSubjectLinks(Map<String, Map<String, List<String>>> subject_links, Path resource_root) {

        try {
            Map<String, List<String>> generic_subject_links = loadDataSet(CONFIG_GENERIC_ROOT.resolve(SUBJECT_LINKS_FILE_NAME));

            for (String institution : FileManipulation.getResourceDirectoryEntries(resource_root, CLASS_LOADER)) {
                Map<String, List<String>> subjects_for_institution = loadDataSet(resource_root.resolve(institution).resolve(SUBJECT_LINKS_FILE_NAME));
                if( subjects_for_institution.isEmpty() ) {
                    // putAll copies the generic entries, but their value lists are the same
                    // objects for every institution that falls back, so changing one such list
                    // changes it for all of them.
                    subjects_for_institution.putAll(generic_subject_links);
                }
                subject_links.put(institution, subjects_for_institution);
            }
        } catch (IOException e) {
            throw new RuntimeException("Couldn't read subject links: " + e.getMessage());
        }
    }

    /**
     * Unlike copyListAfterFirstElement, this removes the first element from the record itself and
     * stores that list, e.g. [Maths, Physics, Chemistry] becomes Maths -> [Physics, Chemistry]; a
     * missing resource gives an empty map, not null.
     */
    private static Map<String, List<String>> loadDataSet(Path path) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        DataSet data_set = getDataSetFromResourcePath(path);
        if( data_set != null) {
            for (List<String> record : data_set.getRecords()) {
                String first_element = record.get(0);
                record.remove(0);
                map.put(first_element, record);
            }
        }
        return map;
    }

    /**
     * There is no generic fallback here; a missing degree file leaves that university with an
     * empty map.
     */
    private static void loadDegrees(Map<String, Map<String, List<String>>> degrees) {

        try {
            for(String university : FileManipulation.getResourceDirectoryEntries(CONFIG_UNIVERSITY_ROOT, CLASS_LOADER)) {
                degrees.put(university, loadDataSet( CONFIG_UNIVERSITY_ROOT.resolve(university).resolve(DEGREE_SUBJECTS_FILE_NAME)));
            }
        } catch (IOException e) {
            throw new RuntimeException("Couldn't read degrees from root: " + CONFIG_UNIVERSITY_ROOT);
        }
    }

    /**
     * Every file under the admin root is read whatever its name, and the first column of each
     * record becomes an admin code.
     */
    private static void loadAdminAccessCodes(List<String> admin_access_codes) {
        try {
            for(String code_file_name: FileManipulation.getResourceDirectoryEntries(CONFIG_ADMIN_ROOT, CLASS_LOADER)) {
                DataSet data_set = getDataSetFromResourcePath(CONFIG_ADMIN_ROOT.resolve(code_file_name));
                if( data_set != null) {
                    for (List<String> record : data_set.getRecords()) {
                        admin_access_codes.add(record.get(0));
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Couldn't read codes from root: " + CONFIG_ADMIN_ROOT);
        }
    }

    /**
     * The questionnaire, JACS, Holland and legacy code tables are all read from the questionnaire
     * root.
     */
    private static DataSet getDataSetFromFileName(String file_name) {
        return getDataSetFromResourcePath(CONFIG_QUESTIONNAIRE_ROOT.resolve(file_name));
    }

    private static List<String> copyListAfterFirstElement(List<String> list) {
        List<String> result = new ArrayList<>();
        // Starts at index one, so a record with a single column yields an empty list.
        for (int i = 1; i < list.size(); i++) {
            result.add(list.get(i));
        }
        return result;
    }

    private static boolean isAccessCodeFile(String file_name) {
        return !RESERVED_FILE_NAMES.contains(file_name);
    }

    /**
     * Exact, case-sensitive match on the bare entry name, at any depth below the institution.
     */
    private static boolean isTransientAccessCodeFile(String file_name) {
        return file_name.equals(TRANSIENT_ACCESS_CODES_FILE_NAME);
    }

    /**
     * Iterates a HashMap, so which matching code comes back depends on hash order, not on file
     * order; null when no code belongs to any listed institution.
     */
    private String getACode(List<String> institutions) {
        for (Map.Entry<String, String> entry : access_codes.entrySet()) {
            if (institutions.contains(entry.getValue())) {
                return entry.getKey();
            }

        }
        return null;
    }
}
