/*
 * Sugar ORM record for one ticket, linked to a reservation through reservationId, holding holder
 * details, status, code, check-in time and a synced flag string that starts at "0".
 */
package co.alvedex.sandbox_activation18.model;

import com.orm.SugarRecord;

public class Ticket extends SugarRecord {
    /**
     * Separate from the id that SugarRecord manages.
     */
    public int id1 = 0;
    public int reservationId = 0;
    public String name = "";
    public String gender = "";
    public String ticketType = "";
    public String phoneNumber = "";
    public String status = "";
    public String code = "";
    public String synced = "0";
    public String checkedInDate = "";

    public Ticket(){}
}
