/*
 * Tests the annotation repository manager on data that setUp seeds after Fixtures.newRepository:
 * three live annotations and one logically deleted one, each with keywords and program or job
 * resources. The find helper turns alternating key/value arguments into the criteria map for
 * findAnn and returns the sorted names of the matches, so each test compares sets of names. The
 * tests cover text search, date bounds, keyword matching, resource criteria, saving an edited
 * annotation and deleting keywords.
 */
package com.ez.ann.db;

import static com.ez.ann.Fixtures.BANKING;
import static com.ez.ann.Fixtures.INSURANCE;
import static com.ez.ann.Fixtures.annotation;
import static com.ez.ann.Fixtures.job;
import static com.ez.ann.Fixtures.keyword;
import static com.ez.ann.Fixtures.program;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ez.ann.Fixtures;
import com.ez.ann.model.EZAnnotation;
import com.ez.ann.model.EZKeyword;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.utils.Triplet;
import com.ez.mainframe.model.ProgramType;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The repository rules that finding, editing and deleting annotations rest on. */
class EZAnnotationDbManagerTest {
    /**
     * The manager comes from getInstance, while the resource fields below are built again for each
     * test instance.
     */
    private final EZAnnotationDbManager db = EZAnnotationDbManager.getInstance();
    /**
     * Both PAYROLL programs share a name but differ in project and id, so a name criterion matches
     * both while a project criterion tells them apart.
     */
    private final EZObjectType bankPayroll = program(BANKING, "PAYROLL", 101, ProgramType.COBOL, "BANK.COBOL(PAYROLL)");
    private final EZObjectType insPayroll = program(INSURANCE, "PAYROLL", 601, ProgramType.COBOL, "INS.COBOL(PAYROLL)");
    private final EZObjectType claims = program(INSURANCE, "CLAIMS", 602, ProgramType.ASSEMBLER, "INS.ASM(CLAIMS)");
    private final EZObjectType nightly = job(BANKING, "NIGHTLY", 201);
    private EZKeyword batch;
    private EZKeyword payroll;
    private EZKeyword old;
    private EZAnnotation rules;
    private EZAnnotation deleted;

    /**
     * Seconds are left at zero, so every seeded annotation has an exact minute within the fixed
     * month.
     */
    private static Date at(int day, int hour, int minute) {
        return new GregorianCalendar(2026, Calendar.MARCH, day, hour, minute).getTime();
    }

    @BeforeEach
    void setUp() throws Exception {
        Fixtures.newRepository();
        batch = keyword("batch");
        payroll = keyword("payroll");
        old = keyword("old");
        // Payroll rules is the only annotation with two resources, one in each project; most
        // resource criteria below match it through one of them.
        rules = annotation("Payroll rules", "Computes pay by GRADE", at(10, 10, 0), Set.of(payroll), bankPayroll, insPayroll);
        annotation("Nightly", null, at(12, 23, 30), Set.of(batch), nightly);
        annotation("Claims", "assembler", at(15, 8, 0), Set.of(batch, payroll), claims);
        // Payroll old is created and then logically deleted, so it should be absent from every
        // find, and its keyword old is used by no live annotation.
        deleted = annotation("Payroll old", "retired", at(10, 9, 0), Set.of(old), bankPayroll);
        assertEquals(true, db.logicalDeleteAnn(deleted, null));
    }

    /**
     * Arguments pair as key then value; an odd count throws ArrayIndexOutOfBoundsException at
     * criteria[i + 1], and no arguments gives an empty map.
     */
    private Set<String> find(Object... criteria) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < criteria.length; i += 2) {
            map.put((String) criteria[i], criteria[i + 1]);
        }
        // A TreeSet makes the result independent of the order findAnn returns.
        Set<String> names = new TreeSet<>();
        for (EZAnnotation a : db.findAnn(map, null)) {
            names.add(a.getName());
        }
        return names;
    }

    /**
     * All pairs go into one ResourceCriteria in a one-element set; with no pairs the criteria is
     * empty, which the last resource assertion shows matches every live annotation.
     */
    private static Set<ResourceCriteria> resources(Object... criteria) {
        ResourceCriteria c = new ResourceCriteria();
        for (int i = 0; i < criteria.length; i += 2) {
            c.addCriteria((String) criteria[i], criteria[i + 1]);
        }
        return Set.of(c);
    }

    /**
     * Bounds fall at minute 59 of an hour, and the date tests show only their day matters.
     */
    private static Calendar day(int day, int hour) {
        return new GregorianCalendar(2026, Calendar.MARCH, day, hour, 59);
    }

    @Test
    void findsByNameOrTextIgnoringCaseAndNeverReturnsDeletedAnnotations() throws Exception {
        // Empty criteria give the three live annotations; Payroll old is missing even though it
        // was saved.
        assertEquals(Set.of("Claims", "Nightly", "Payroll rules"), find());
        assertEquals(Set.of("Payroll rules"), find("ann_name_text", "grade"));
        // "payroll" matches the name Payroll rules but not the deleted Payroll old.
        assertEquals(Set.of("Payroll rules"), find("ann_name_text", "payroll"));
        assertEquals(Set.of("Claims"), find("ann_name_text", "ASSEMBLER"));
        // A second logical delete of the same annotation reports false.
        assertFalse(db.logicalDeleteAnn(deleted, null));
    }

    @Test
    void datesCountWholeDays() throws Exception {
        // A start of day 12 at 23:59 still keeps Nightly at 23:30 on that day, plus Claims on day
        // 15, and drops Payroll rules on day 10.
        assertEquals(Set.of("Claims", "Nightly"), find("startDate", day(12, 23)));
        // An end of day 12 at 00:59 still keeps Nightly at 23:30 that day and Payroll rules on day
        // 10, and drops Claims.
        assertEquals(Set.of("Nightly", "Payroll rules"), find("endDate", day(12, 0)));
        assertEquals(Set.of("Nightly"), find("startDate", day(12, 23), "endDate", day(12, 0)));
    }

    @Test
    void keywordsMatchAnyOfTheChosen() throws Exception {
        assertEquals(Set.of("Claims", "Nightly"), find("keyword", List.of(batch)));
        // Claims carries both keywords yet is returned once; any one chosen keyword is enough.
        assertEquals(Set.of("Claims", "Nightly", "Payroll rules"), find("keyword", List.of(batch, payroll)));
    }

    @Test
    void resourceCriteriaAreMetByOneResource() throws Exception {
        // The type code "5" for COBOL programs and "22" for jobs are the codes the identification
        // test expects for those types.
        Triplet<Integer, String, String> cobol = new Triplet<>(ProgramType.COBOL.ordinal(), "COBOL", "5");
        Triplet<Integer, String, String> jobs = new Triplet<>(null, ResourceIdentificator.RESOURCETYPE_JCL_JOB, "22");
        // INSURANCE matches Claims and also Payroll rules through its second resource.
        assertEquals(Set.of("Claims", "Payroll rules"), find("byResources", resources("project", new String[] { "INSURANCE" })));
        // The names are one comma-separated string; lowercase names match the uppercase PAYROLL
        // and NIGHTLY resources.
        assertEquals(Set.of("Nightly", "Payroll rules"), find("byResources", resources("resourceName", "payroll, nightly")));
        assertEquals(Set.of("Payroll rules"), find("byResources", resources("resourceType", List.of(cobol))));
        // Several types in one list are alternatives, so adding the job type brings in Nightly.
        assertEquals(Set.of("Nightly", "Payroll rules"), find("byResources", resources("resourceType", List.of(cobol, jobs))));
        // No annotation has a resource both in BANKING and named CLAIMS, so the result is empty.
        assertEquals(Set.of(), find("byResources", resources("project", new String[] { "BANKING" }, "resourceName", "CLAIMS")));
        assertEquals(Set.of("Claims", "Nightly", "Payroll rules"), find("byResources", resources()));
    }

    @Test
    void anUpdateReplacesKeywordsAndResources() throws Exception {
        rules.setName("Payroll rules v2");
        rules.setKeywords(List.of(batch));
        // The new resources hold only the banking program, dropping the insurance one.
        rules.setResources(ResourceIdentificator.getAnnResources(List.of(bankPayroll)));
        db.saveAnn(rules, false, null);
        EZAnnotation found = db.findAnn(Map.of("ann_name_text", "v2"), null).iterator().next();
        // The keywords are exactly batch after the save: payroll was replaced, not merged.
        assertEquals(Set.of(batch), found.getKeywords());
        assertEquals(rules.getResources(), found.getResources());
        // The renamed annotation now turns up in a batch search.
        assertEquals(Set.of("Claims", "Nightly", "Payroll rules v2"), find("keyword", List.of(batch)));
    }

    @Test
    void aKeywordInUseCannotBeDeletedButOneOfDeletedAnnotationsCan() throws Exception {
        // payroll is still used by the live Payroll rules and Claims, so deletion fails with that
        // exception type.
        EZDbException e = assertThrows(EZDbException.class, () -> db.deleteKeyword(payroll, null));
        assertEquals(EZDbException.KEYWORD_HAS_ANNOTATIONS, e.getType());
        // old is used only by the logically deleted annotation, and the next assertion shows it
        // was removed.
        db.deleteKeyword(old, null);
        assertEquals(Set.of(batch, payroll), db.getAllKeywords(null));
    }
}
