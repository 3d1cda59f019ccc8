/*
 * Sugar ORM record for an event, holding only its display name.
 */
package co.alvedex.sandbox_activation18.model;

import com.orm.SugarRecord;

public class Event extends SugarRecord {

    public String name = "";

    public Event() {}

    public String getName() {
        return name;
    }
}
