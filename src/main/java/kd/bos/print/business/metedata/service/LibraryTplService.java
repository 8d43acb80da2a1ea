/*
 * Supplies the template-library details to the shared template service. These are its main and
 * locale table names, its two extra columns (group and paper direction), the concrete metadata
 * classes to build, and how those two columns are written from and read into a
 * LibraryDesignMetadata.
 */
package kd.bos.print.business.metedata.service;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.print.business.metedata.bean.AbstractDesignMetadata;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadataL;
import kd.bos.print.business.metedata.bean.LibraryDesignMetadata;
import kd.bos.print.business.metedata.bean.LibraryDesignMetadataL;

/**
 * Templates of the template library (t_svc_printtpl, t_svc_printtpl_l), from which new print
 * templates start.
 */
public class LibraryTplService extends AbstractTplService {

    @Override
    public LibraryDesignMetadata getDesignMeta(String tplId) {
        // The cast assumes the base returns a LibraryDesignMetadata, the type newDesignMeta here
        // creates.
        return (LibraryDesignMetadata) super.getDesignMeta(tplId);
    }

    @Override
    protected String getTableName() {
        return "t_svc_printtpl";
    }

    @Override
    protected String getLocaleTableName() {
        return "t_svc_printtpl_l";
    }

    @Override
    protected String[] getOwnColumns() {
        // Order matters: getOwnValues and readOwnValues follow the same order, group id first and
        // paper direction second, so all three methods must change together.
        return new String[]{"fgroupid", "fpaperdirection"};
    }

    @Override
    protected AbstractDesignMetadata newDesignMeta() {
        return new LibraryDesignMetadata();
    }

    @Override
    protected AbstractDesignMetadataL newDesignMetaL() {
        return new LibraryDesignMetadataL();
    }

    @Override
    protected Object[] getOwnValues(AbstractDesignMetadata meta) {
        LibraryDesignMetadata m = (LibraryDesignMetadata) meta;
        return new Object[]{m.getGroupId(), m.getPaperDirection()};
    }

    @Override
    protected void readOwnValues(AbstractDesignMetadata meta, ResultSet rs, int index) throws SQLException {
        LibraryDesignMetadata m = (LibraryDesignMetadata) meta;
        // The group id sits at the first own-column position given by index and is read as a long;
        // the paper direction follows at index + 1.
        m.setGroupId(rs.getLong(index));
        m.setPaperDirection(rs.getString(index + 1));
    }
}
