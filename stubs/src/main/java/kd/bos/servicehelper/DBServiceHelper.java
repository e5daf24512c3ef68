// Stand-in for the Kingdee Cosmic platform: id generation for tables.
package kd.bos.servicehelper;

import kd.bos.id.ID;

public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    /** New unique ids (numeric text). */
    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) ids[i] = String.valueOf(ID.genLongId());
        return ids;
    }
}
