/*
 * Stores annotations, their keywords and the project resources they are attached to in a SQL
 * Server or DB2 repository reached over JDBC, and searches them. Each public method opens its own
 * Repository, which builds the URL from the annotation server preferences and puts the configured
 * schema before table names. All of a method's statements run in one transaction that the method
 * commits at its end, and closing rolls back whatever was not committed. findAnn builds one WHERE
 * clause with its parameters, then reuses it as a subquery to load the keywords and resources of
 * the annotations found, and deleting an annotation only sets its DELETED flag.
 */
package com.ez.ann.db;

import com.ez.ann.model.AnnResource;
import com.ez.ann.model.EZAnnotation;
import com.ez.ann.model.EZKeyword;
import com.ez.eclient.preferences.ui.PersistentPreferencesStoreAdapter;
import com.ez.ezsource.connection.ServerType;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.utils.Triplet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Reads and writes the annotation repository: keywords, annotations (deleted logically), the
 * resources they are attached to and their keywords. It connects with the settings of the
 * annotation repository preference page.
 */
public class EZAnnotationDbManager {
    public static final String GET_KEYWORDS_ERROR = "The keywords could not be read from the annotation repository.";
    public static final String SAVE_KEYWORDS_ERROR = "The keywords could not be saved to the annotation repository.";
    public static final String DELETE_KEYWORD_ERROR = "The keyword could not be deleted from the annotation repository.";

    /**
     * The one shared instance; it holds no state, since every method opens and closes its own
     * connection.
     */
    private static final EZAnnotationDbManager INSTANCE = new EZAnnotationDbManager();

    /**
     * The resource columns in the order readResource reads them by index, with ANN_ID first so
     * callers can find the annotation a row belongs to.
     */
    private static final String RESOURCE_COLUMNS = "r.ANN_ID, r.PROJECT_NAME, r.RES_TYPE, r.RES_TYPE_NAME, r.RES_NAME, r.RES_DB_ID, "
            + "r.PRG_TYPE, r.PRG_PATH, r.ANCESTOR_NAME, r.QUALIFIER_NAME";

    private EZAnnotationDbManager() {
    }

    public static EZAnnotationDbManager getInstance() {
        return INSTANCE;
    }

    /** A connection to the repository and the schema prefix of its tables. */
    private static class Repository implements AutoCloseable {
        /**
         * Opened with auto-commit off, so every statement of one method belongs to one transaction
         * until commit or close.
         */
        final Connection c;
        final String prefix;

        Repository() throws SQLException {
            IPreferenceStore store = new PersistentPreferencesStoreAdapter("general.networking.annotations", "server");
            String type = store.getString("annotations.servertype");
            String server = store.getString("annotations.host") + ":" + store.getInt("annotations.port");
            String url;
            if (ServerType.SqlServer.getName().equals(type)) {
                String instance = store.getString("annotations.instance");
                url = "jdbc:sqlserver://" + server + (instance.isEmpty() ? "" : ";instanceName=" + instance)
                        + ";databaseName=" + store.getString("annotations.database");
            }
            else if (ServerType.Db2.getName().equals(type) || ServerType.Db2Z.getName().equals(type)) {
                url = "jdbc:db2://" + server + "/" + store.getString("annotations.database");
            }
            else {
                // Any other or empty server type stops here, before a connection is tried.
                throw new SQLException("The annotation repository server is not set.");
            }
            Properties p = new Properties();
            p.setProperty("user", store.getString("annotations.username"));
            c = DriverManager.getConnection(url, p);
            c.setAutoCommit(false);
            String schema = store.getString("annotations.schema").trim();
            // A blank schema leaves table names unqualified; schema S turns EZ_KEYWORD into
            // S.EZ_KEYWORD.
            prefix = schema.isEmpty() ? "" : schema + ".";
        }

        PreparedStatement prepare(String sql, Object... params) throws SQLException {
            return statement(sql, Statement.NO_GENERATED_KEYS, params);
        }

        private PreparedStatement statement(String sql, int generatedKeys, Object[] params) throws SQLException {
            // Every occurrence of EZ_ in the SQL gets the prefix, so statements name the tables
            // without a schema.
            PreparedStatement s = c.prepareStatement(sql.replace("EZ_", prefix + "EZ_"), generatedKeys);
            for (int i = 0; i < params.length; i++) {
                // A null parameter is bound as a VARCHAR NULL, since setObject cannot infer a SQL
                // type from null.
                if (params[i] == null) {
                    s.setNull(i + 1, Types.VARCHAR);
                }
                else {
                    s.setObject(i + 1, params[i]);
                }
            }
            return s;
        }

        int update(String sql, Object... params) throws SQLException {
            try (PreparedStatement s = prepare(sql, params)) {
                return s.executeUpdate();
            }
        }

        /**
         * Runs an insert and returns the first generated key as an int, the id the database gave
         * the new row.
         */
        Integer insert(String sql, Object... params) throws SQLException {
            try (PreparedStatement s = statement(sql, Statement.RETURN_GENERATED_KEYS, params)) {
                s.executeUpdate();
                try (ResultSet keys = s.getGeneratedKeys()) {
                    keys.next();
                    return keys.getInt(1);
                }
            }
        }

        @Override
        public void close() throws SQLException {
            // Rolling back before closing discards whatever the method did not commit, for example
            // when it threw midway; after a commit there is nothing left to undo.
            try {
                c.rollback();
            }
            finally {
                c.close();
            }
        }
    }

    /**
     * Reads every keyword row into a set in one query; the result is empty when the table has
     * none.
     */
    public Set<EZKeyword> getAllKeywords(IProgressMonitor monitor) throws SQLException {
        Set<EZKeyword> keywords = new HashSet<EZKeyword>();
        try (Repository r = new Repository(); PreparedStatement s = r.prepare("SELECT KEY_ID, KEY_NAME FROM EZ_KEYWORD");
                ResultSet rs = s.executeQuery()) {
            while (rs.next()) {
                keywords.add(new EZKeyword(rs.getInt(1), rs.getString(2)));
            }
        }
        return keywords;
    }

    /**
     * Inserts the new keywords, giving them their database ids, and renames the saved ones.
     */
    public void saveKeywords(Set<EZKeyword> keywords, IProgressMonitor monitor) throws SQLException {
        try (Repository r = new Repository()) {
            // Keywords without a database id are new: the insert assigns the id and stores it in
            // the keyword; the others are renamed by id.
            for (EZKeyword k : keywords) {
                if (k.getDbId() == null) {
                    k.setDbId(r.insert("INSERT INTO EZ_KEYWORD (KEY_NAME) VALUES (?)", k.getName()));
                }
                else {
                    r.update("UPDATE EZ_KEYWORD SET KEY_NAME = ? WHERE KEY_ID = ?", k.getName(), k.getDbId());
                }
            }
            // One commit for the whole set, so a failure on any keyword leaves the table as it
            // was.
            r.c.commit();
        }
    }

    /**
     * @throws EZDbException of type KEYWORD_HAS_ANNOTATIONS when an annotation that is not deleted
     *             uses the keyword.
     */
    public void deleteKeyword(EZKeyword keyword, IProgressMonitor monitor) throws SQLException {
        try (Repository r = new Repository()) {
            // Counts the links from annotations that are not deleted; links from logically deleted
            // annotations do not block the deletion.
            try (PreparedStatement s = r.prepare("SELECT COUNT(*) FROM EZ_ANN_KEYWORD ak JOIN EZ_ANNOTATION a ON a.ANN_ID = ak.ANN_ID "
                    + "WHERE ak.KEY_ID = ? AND a.DELETED = 0", keyword.getDbId()); ResultSet rs = s.executeQuery()) {
                rs.next();
                if (rs.getInt(1) > 0) {
                    throw new EZDbException(EZDbException.KEYWORD_HAS_ANNOTATIONS, "The keyword " + keyword.getName() + " is used by annotations.");
                }
            }
            // The links, including those of deleted annotations, are removed before the keyword
            // row itself, so no link is left pointing at a missing keyword.
            r.update("DELETE FROM EZ_ANN_KEYWORD WHERE KEY_ID = ?", keyword.getDbId());
            r.update("DELETE FROM EZ_KEYWORD WHERE KEY_ID = ?", keyword.getDbId());
            r.c.commit();
        }
    }

    /**
     * Inserts the annotation, giving it its database id, or updates it; its keywords and resources
     * replace those saved before.
     */
    public void saveAnn(EZAnnotation ann, boolean insert, IProgressMonitor monitor) throws SQLException {
        try (Repository r = new Repository()) {
            Timestamp date = new Timestamp(ann.getDate().getTime());
            if (insert) {
                // The generated id is set on the annotation before the link rows below are written
                // with it.
                ann.setDbId(r.insert("INSERT INTO EZ_ANNOTATION (ANN_NAME, ANN_TEXT, ANN_DATE, DELETED) VALUES (?, ?, ?, 0)",
                        ann.getName(), ann.getDescription(), date));
            }
            else {
                r.update("UPDATE EZ_ANNOTATION SET ANN_NAME = ?, ANN_TEXT = ?, ANN_DATE = ? WHERE ANN_ID = ?", ann.getName(),
                        ann.getDescription(), date, ann.getDbId());
                // Updating drops all keyword and resource links of the annotation, so the loops
                // below write exactly the current sets.
                r.update("DELETE FROM EZ_ANN_KEYWORD WHERE ANN_ID = ?", ann.getDbId());
                r.update("DELETE FROM EZ_ANN_RESOURCE WHERE ANN_ID = ?", ann.getDbId());
            }
            for (EZKeyword k : ann.getKeywords()) {
                // Each keyword is expected to be saved already, since its database id is what gets
                // linked.
                r.update("INSERT INTO EZ_ANN_KEYWORD (ANN_ID, KEY_ID) VALUES (?, ?)", ann.getDbId(), k.getDbId());
            }
            for (AnnResource res : ann.getResources()) {
                r.update("INSERT INTO EZ_ANN_RESOURCE (ANN_ID, PROJECT_NAME, RES_TYPE, RES_TYPE_NAME, RES_NAME, RES_DB_ID, PRG_TYPE, "
                        + "PRG_PATH, ANCESTOR_NAME, QUALIFIER_NAME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", ann.getDbId(),
                        res.getProjectInfo(), res.getResourceType(), res.getResourceTypeName(), res.getName(), res.getDbId(),
                        res.getPrgType(), res.getPrgPath(), res.getAncestorName(), res.getQualifierName());
            }
            r.c.commit();
        }
    }

    /**
     * Marks the annotation deleted.
     * @return whether it was there to delete.
     */
    public boolean logicalDeleteAnn(EZAnnotation ann, IProgressMonitor monitor) throws SQLException {
        try (Repository r = new Repository()) {
            // The DELETED = 0 condition makes a second delete of the same annotation update no
            // row, so it returns false.
            int count = r.update("UPDATE EZ_ANNOTATION SET DELETED = 1 WHERE ANN_ID = ? AND DELETED = 0", ann.getDbId());
            r.c.commit();
            return count > 0;
        }
    }

    /**
     * Finds the annotations that are not deleted and meet every criterion given: "ann_name_text"
     * (in the name or text, ignoring case), "startDate" and "endDate" (Calendar, whole days),
     * "keyword" (a collection of keywords, of which the annotation has any) and "byResources" (a
     * set of {@link ResourceCriteria}, each met by one of the annotation's resources).
     */
    @SuppressWarnings("unchecked")
    public Set<EZAnnotation> findAnn(Map<String, Object> criteria, IProgressMonitor monitor) throws SQLException {
        // Every criterion appends a condition starting with AND and pushes its values onto params
        // in placeholder order; absent criteria add nothing.
        StringBuilder where = new StringBuilder(" WHERE a.DELETED = 0");
        List<Object> params = new ArrayList<Object>();
        String text = (String) criteria.get("ann_name_text");
        if (text != null) {
            where.append(" AND (UPPER(a.ANN_NAME) LIKE ? OR UPPER(a.ANN_TEXT) LIKE ?)");
            // Both LIKE placeholders get the same upper-cased pattern, compared with the
            // upper-cased columns: text abc matches ABC or xAbCy in the name or the text.
            params.add("%" + text.toUpperCase() + "%");
            params.add("%" + text.toUpperCase() + "%");
        }
        Calendar start = (Calendar) criteria.get("startDate");
        if (start != null) {
            where.append(" AND a.ANN_DATE >= ?");
            params.add(startOfDay(start, 0));
        }
        Calendar end = (Calendar) criteria.get("endDate");
        if (end != null) {
            where.append(" AND a.ANN_DATE < ?");
            // The end bound is midnight after the end day and exclusive, so a date late on the end
            // day still matches.
            params.add(startOfDay(end, 1));
        }
        Collection<EZKeyword> keywords = (Collection<EZKeyword>) criteria.get("keyword");
        // An empty keyword collection is treated like no keyword criterion; three keywords give IN
        // (?, ?, ?) with their ids as parameters.
        if (keywords != null && !keywords.isEmpty()) {
            where.append(" AND a.ANN_ID IN (SELECT ak.ANN_ID FROM EZ_ANN_KEYWORD ak WHERE ak.KEY_ID IN (")
                    .append(String.join(", ", Collections.nCopies(keywords.size(), "?"))).append("))");
            for (EZKeyword k : keywords) {
                params.add(k.getDbId());
            }
        }
        Set<ResourceCriteria> byResources = (Set<ResourceCriteria>) criteria.get("byResources");
        if (byResources != null) {
            // Each criteria set gets its own subquery, so each must be met by some resource, not
            // necessarily the same one.
            for (ResourceCriteria rc : byResources) {
                appendResourceCriteria(rc, where, params);
            }
        }

        Map<Integer, EZAnnotation> found = new LinkedHashMap<Integer, EZAnnotation>();
        // The same WHERE text as the main query, used as a subquery so keywords and resources are
        // loaded only for matching annotations.
        String ids = "SELECT a.ANN_ID FROM EZ_ANNOTATION a" + where;
        try (Repository r = new Repository()) {
            try (PreparedStatement s = r.prepare("SELECT a.ANN_ID, a.ANN_NAME, a.ANN_TEXT, a.ANN_DATE FROM EZ_ANNOTATION a" + where
                    + " ORDER BY a.ANN_ID", params.toArray()); ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    EZAnnotation ann = new EZAnnotation();
                    ann.setDbId(rs.getInt(1));
                    ann.setName(rs.getString(2));
                    ann.setDescription(rs.getString(3));
                    ann.setDate(new java.util.Date(rs.getTimestamp(4).getTime()));
                    found.put(ann.getDbId(), ann);
                }
            }
            // The subquery holds all the placeholders, so the same params array binds it in the
            // same order as in the main query.
            try (PreparedStatement s = r.prepare("SELECT ak.ANN_ID, k.KEY_ID, k.KEY_NAME FROM EZ_ANN_KEYWORD ak JOIN EZ_KEYWORD k "
                    + "ON k.KEY_ID = ak.KEY_ID WHERE ak.ANN_ID IN (" + ids + ")", params.toArray()); ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    // The row's ANN_ID comes from the same conditions as the first query, so it is
                    // looked up among the annotations just read.
                    found.get(rs.getInt(1)).getKeywords().add(new EZKeyword(rs.getInt(2), rs.getString(3)));
                }
            }
            try (PreparedStatement s = r.prepare("SELECT " + RESOURCE_COLUMNS + " FROM EZ_ANN_RESOURCE r WHERE r.ANN_ID IN (" + ids + ")",
                    params.toArray()); ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    found.get(rs.getInt(1)).getResources().add(readResource(rs));
                }
            }
        }
        return new LinkedHashSet<EZAnnotation>(found.values());
    }

    @SuppressWarnings("unchecked")
    private static void appendResourceCriteria(ResourceCriteria rc, StringBuilder where, List<Object> params) {
        // Conditions are collected with a leading AND each, then wrapped into one subquery over
        // the resource table.
        StringBuilder cond = new StringBuilder();
        String[] projects = (String[]) rc.getValue("project");
        if (projects != null && projects.length > 0) {
            // One placeholder per project: two projects give r.PROJECT_NAME IN (?, ?) with the
            // names as parameters.
            cond.append(" AND r.PROJECT_NAME IN (").append(String.join(", ", Collections.nCopies(projects.length, "?"))).append(")");
            Collections.addAll(params, (Object[]) projects);
        }
        String names = (String) rc.getValue("resourceName");
        if (names != null && !names.trim().isEmpty()) {
            List<String> list = new ArrayList<String>();
            // The comma-separated names are trimmed, upper-cased and blanks dropped, so " a, ,B"
            // gives A and B, compared with the upper-cased RES_NAME.
            for (String n : names.split(",")) {
                if (!n.trim().isEmpty()) {
                    list.add(n.trim().toUpperCase());
                }
            }
            cond.append(" AND UPPER(r.RES_NAME) IN (").append(String.join(", ", Collections.nCopies(list.size(), "?"))).append(")");
            params.addAll(list);
        }
        List<Triplet<Integer, String, String>> types = (List<Triplet<Integer, String, String>>) rc.getValue("resourceType");
        if (types != null && !types.isEmpty()) {
            List<String> alternatives = new ArrayList<String>();
            for (Triplet<Integer, String, String> t : types) {
                // The type code is always bound first, then the program type when present,
                // matching the order of the placeholders in each alternative.
                params.add(t.getThird());
                if (t.getFirst() != null) {
                    alternatives.add("(r.RES_TYPE = ? AND r.PRG_TYPE = ?)");
                    params.add(t.getFirst());
                }
                else {
                    // Without a program type any resource of that type code matches; for example
                    // (p, label, "5") and (null, label, "22") give ((r.RES_TYPE = ? AND r.PRG_TYPE
                    // = ?) OR r.RES_TYPE = ?) with parameters "5", p, "22".
                    alternatives.add("r.RES_TYPE = ?");
                }
            }
            cond.append(" AND (").append(String.join(" OR ", alternatives)).append(")");
        }
        // substring(4) drops the first " AND", so WHERE is followed directly by the first
        // condition; a criteria set with no values adds no subquery.
        if (cond.length() > 0) {
            where.append(" AND a.ANN_ID IN (SELECT r.ANN_ID FROM EZ_ANN_RESOURCE r WHERE").append(cond.substring(4)).append(")");
        }
    }

    private static Timestamp startOfDay(Calendar day, int plusDays) {
        // Works on a clone, so the caller's Calendar is left unchanged; the result is midnight of
        // the day plus plusDays days in the Calendar's time zone.
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, plusDays);
        return new Timestamp(c.getTimeInMillis());
    }

    private static AnnResource readResource(ResultSet rs) throws SQLException {
        // getObject keeps a SQL NULL id or program type as null, where getInt would give 0.
        AnnResource res = new AnnResource(rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), (Integer) rs.getObject(6));
        res.setPrgType((Integer) rs.getObject(7));
        res.setPrgPath(rs.getString(8));
        res.setAncestorName(rs.getString(9));
        res.setQualifierName(rs.getString(10));
        return res;
    }

    /**
     * Returns the given objects whose resources have annotations that are not deleted.
     */
    public Set<EZObjectType> haveAnnotations(Set<EZObjectType> objects, IProgressMonitor monitor) throws SQLException {
        Set<EZObjectType> annotated = new HashSet<EZObjectType>();
        try (Repository r = new Repository()) {
            for (EZObjectType o : objects) {
                // Each object is turned into at most one resource and looked up alone, so a match
                // is credited to that object.
                for (AnnResource res : ResourceIdentificator.getAnnResources(Collections.singleton(o))) {
                    // The query narrows by project, type code and name; the RID check below also
                    // compares the qualifier, so column C of table T2 does not count for column C
                    // of table T1.
                    try (PreparedStatement s = r.prepare("SELECT " + RESOURCE_COLUMNS + " FROM EZ_ANN_RESOURCE r JOIN EZ_ANNOTATION a "
                            + "ON a.ANN_ID = r.ANN_ID WHERE a.DELETED = 0 AND r.PROJECT_NAME = ? AND r.RES_TYPE = ? AND r.RES_NAME = ?",
                            res.getProjectInfo(), res.getResourceType(), res.getName()); ResultSet rs = s.executeQuery()) {
                        while (rs.next()) {
                            if (readResource(rs).getRID().equals(res.getRID())) {
                                annotated.add(o);
                            }
                        }
                    }
                }
            }
        }
        return annotated;
    }
}
