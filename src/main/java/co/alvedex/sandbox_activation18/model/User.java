/*
 * Sugar ORM record for the single user profile that Global loads with id 1. It also carries device
 * settings: a random UUID, the FCM regId, the last sync time, a server base address and an event
 * id. clear() empties only the profile fields and saves, so the device settings and eventId
 * survive a clear.
 */
package co.alvedex.sandbox_activation18.model;

import com.orm.SugarRecord;

import java.util.UUID;

public class User extends SugarRecord {

    public int id1 = 0;
    public String firstName = "";
    public String lastName = "";
    public String email = "";
    public String gender = "";
    public String birthDate = "";
    public String phoneNumber = "";
    public String imageURL = "";
    public String token = "";
    public String deviceUUID = UUID.randomUUID().toString();
    public String regId = "";
    public String lastUpdate = "";
    public String ip = "http://192.168.1.200:3000";
    public int eventId = 25;
    public int roleId = 0;

    public User() {}

    public void clear() {
        this.id1 = 0;
        this.firstName = "";
        this.lastName = "";
        this.email = "";
        this.gender = "";
        this.birthDate = "";
        this.phoneNumber = "";
        this.imageURL = "";
        this.token = "";
        this.roleId = 0;
        this.save();
    }
}
