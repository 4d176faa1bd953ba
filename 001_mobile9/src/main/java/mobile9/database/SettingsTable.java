package mobile9.database;

import com.orm.SugarRecord;

/**
 * Sugar ORM row holding one setting as a key and value string pair.
 */
public class SettingsTable extends SugarRecord {

    public String key;
    public String value;

    public SettingsTable() {
    }

    public String getKey(){
        return key;
    }

    public String getValue(){
        return value;
    }

    public void setKey(String key){
        this.key=key;
    }

    public void setValue(String value){
        this.value=value;
    }
}
