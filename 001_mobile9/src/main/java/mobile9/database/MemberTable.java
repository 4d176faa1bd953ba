/*
 * Sugar ORM record for one member, holding a member id, an integer premium status, a text payload
 * and an integer timestamp. The accessors only read or write the public fields.
 */
package mobile9.database;

import com.orm.SugarRecord;

public class MemberTable extends SugarRecord {

    public String jsonData;
    public int memberId;
    public int premiumStatus;
    public int timestamp;

    /**
     * Sugar ORM uses this no-argument constructor when it builds objects from rows.
     */
    public MemberTable() {
    }

    public String getJsonData() {
        return jsonData;
    }

    public int getMemberId(){
        return memberId;
    }

    public int getPremiumStatus(){
        return premiumStatus;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setJsonData(String jsonData){
        this.jsonData=jsonData;
    }

    public void setMemberId(int memberId){
        this.memberId=memberId;
    }

    public void setPremiumStatus(int premiumStatus){
        this.premiumStatus=premiumStatus;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }
}
