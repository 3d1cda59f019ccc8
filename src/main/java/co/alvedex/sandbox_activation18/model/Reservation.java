/*
 * Sugar ORM record for a reservation, holding a name and counts for total, males and females.
 */
package co.alvedex.sandbox_activation18.model;

import com.orm.SugarRecord;

public class Reservation extends SugarRecord {

    public int id1 = 0;
    public String name = "";
    public int count = 0;
    public int males = 0;
    public int females = 0;

    public Reservation() {}
}
