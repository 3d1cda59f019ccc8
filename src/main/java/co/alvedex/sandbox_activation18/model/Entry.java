/*
 * Sugar ORM record tying user, staff and branch ids together, with a synced flag string that
 * starts at "0".
 */
package co.alvedex.sandbox_activation18.model;

import com.orm.SugarRecord;

public class Entry extends SugarRecord {

    public int userId = 0;
    public int staffId = 0;
    public int branchId = 0;
    public String synced = "0";

    public Entry() {}
}
