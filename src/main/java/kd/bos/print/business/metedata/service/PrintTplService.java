/*
 * Supplies the form print-template details to the shared template service: table names, seven
 * extra columns, the concrete metadata classes, and how those columns map to a DesignMetadata. It
 * treats platform preset templates as system templates. Before an update it copies the stplId
 * entry of the incoming data onto the metadata. After a save it makes sure the template has a row
 * in t_bas_printtplinfo.
 */
package kd.bos.print.business.metedata.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadata;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadataL;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.bean.DesignMetadataL;

/**
 * Print templates of forms (t_svc_printmeta, t_svc_printmeta_l). Each has a row in the template
 * management list (bos_manageprinttpl, t_bas_printtplinfo).
 */
public class PrintTplService extends AbstractTplService {

    @Override
    public DesignMetadata getDesignMeta(String tplId) {
        // The cast assumes the base returns a DesignMetadata, the type newDesignMeta here creates.
        return (DesignMetadata) super.getDesignMeta(tplId);
    }

    @Override
    protected String getTableName() {
        return "t_svc_printmeta";
    }

    @Override
    protected String getLocaleTableName() {
        return "t_svc_printmeta_l";
    }

    @Override
    protected String[] getOwnColumns() {
        // The order of these seven columns must match getOwnValues and the index offsets in
        // readOwnValues; adding a column means changing all three.
        return new String[]{"fmasterid", "fbillformid", "fbizappid", "ftype", "ftpltype", "fstplid", "forgid"};
    }

    @Override
    protected AbstractDesignMetadata newDesignMeta() {
        return new DesignMetadata();
    }

    @Override
    protected AbstractDesignMetadataL newDesignMetaL() {
        return new DesignMetadataL();
    }

    @Override
    protected Object[] getOwnValues(AbstractDesignMetadata meta) {
        DesignMetadata m = (DesignMetadata) meta;
        // Values follow the column order above, ending with the org.
        return new Object[]{m.getMasterid(), m.getFormId(), m.getBizappid(), m.getType(), m.getTplType(), m.getStplId(),
                m.getOrg()};
    }

    @Override
    protected void readOwnValues(AbstractDesignMetadata meta, ResultSet rs, int index) throws SQLException {
        DesignMetadata m = (DesignMetadata) meta;
        m.setMasterid(rs.getString(index));
        m.setFormId(rs.getString(index + 1));
        m.setBizappid(rs.getString(index + 2));
        m.setType(rs.getString(index + 3));
        m.setTplType(rs.getString(index + 4));
        m.setStplId(rs.getString(index + 5));
        // The org is the seventh column, at offset 6, and is read as a long; the other six are
        // read as strings.
        m.setOrg(rs.getLong(index + 6));
    }

    /** Preset templates of the platform ("1") may not be changed. */
    @Override
    public boolean isSysTemplate(AbstractDesignMetadata meta) {
        // Only the exact string "1" counts, so a null tplType is not a system template.
        return "1".equals(((DesignMetadata) meta).getTplType());
    }

    @Override
    protected void beforeUpdate(AbstractDesignMetadata meta, Map<String, Object> data) {
        // A missing or null stplId entry sets the value to null; any other value is stored as its
        // string form, so the number 12 becomes "12".
        Object stplId = data.get("stplId");
        ((DesignMetadata) meta).setStplId(stplId == null ? null : stplId.toString());
    }

    /**
     * A new template gets its row in the management list: new-style ("B"), enabled, not default.
     */
    @Override
    protected void afterSave(AbstractDesignMetadata meta) {
        DesignMetadata m = (DesignMetadata) meta;
        // Looks up the list row by template id on the basedata route; the lambda returns whether
        // at least one row came back.
        boolean listed = DB.query(DBRoute.basedata, "select fid from t_bas_printtplinfo where fprinttplid = ?",
                new Object[]{m.getId()}, rs -> rs.next());
        if (!listed) {
            // The row is inserted only when none exists, so saving an existing template again
            // leaves its list row and its enabled and default flags untouched; the creating org is
            // the template's own org.
            DB.execute(DBRoute.basedata, "insert into t_bas_printtplinfo(fid,fprinttplid,fbillformid,ftype,fenable,"
                    + "fisdefault,fcreateorgid) values(?,?,?,?,?,?,?)", DB.genLongId("t_bas_printtplinfo"), m.getId(),
                    m.getFormId(), "B", "1", "0", m.getOrg());
        }
    }
}
