package mobile9.database;

import com.orm.SugarRecord;

/**
 * Sugar ORM row holding one cookie as a name and value string pair.
 */
public class CookiesTable extends SugarRecord {

    public String name;
    public String value;

    /**
     * Sugar ORM needs this empty constructor to build rows it reads.
     */
    public CookiesTable() {
    }

    public String getName(){
        return name;
    }

    public String getValue(){
        return value;
    }

    public void setName(String name){
        this.name=name;
    }

    public void setValue(String value){
        this.value=value;
    }
}
