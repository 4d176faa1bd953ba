package mobile9.database;

import com.orm.SugarRecord;

/**
 * Sugar ORM row holding one gallery page's JSON text. Family, filter id and type, language, page
 * number and sort type describe which listing and page the JSON belongs to, so a row is only
 * meaningful with all of them set.
 */
public class GalleryTable extends SugarRecord {

    public String familyId;
    public String filterId;
    public String filterType;
    public String jsonData;
    public String lang;
    public int pageNum;
    public int sortType;
    public int timestamp;

    /**
     * Sugar ORM needs this empty constructor.
     */
    public GalleryTable() {
    }

    public String getFamilyId(){
        return familyId;
    }

    public String getFilterId(){
        return filterId;
    }

    public String getFilterType(){
        return filterType;
    }

    public String getJsonData(){
        return jsonData;
    }

    public String getLang(){
        return lang;
    }

    public int getPageNum(){
        return pageNum;
    }

    public int getSortType(){
        return sortType;
    }

    public int getTimestamp(){
        return timestamp;
    }

    public void setFamilyId(String familyId){
        this.familyId=familyId;
    }

    public void setFilterId(String filterId){
        this.filterId=filterId;
    }

    public void setFilterType(String filterType){
        this.filterType=filterType;
    }

    public void setJsonData(String jsonData){
        this.jsonData=jsonData;
    }

    public void setLang(String lang){
        this.lang=lang;
    }

    public void setPageNum(int pageNum){
        this.pageNum=pageNum;
    }

    public void setSortType(int sortType){
        this.sortType=sortType;
    }

    public void setTimestamp(int timestamp){
        this.timestamp=timestamp;
    }
}
