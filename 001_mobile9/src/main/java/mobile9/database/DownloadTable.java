/*
 * Sugar ORM record for a download, holding a file id, family and family-category ids, a text
 * payload and three integers: a status, a timestamp and a count of unzipped files. Public fields
 * are the columns, and the accessors only read or write them.
 */
package mobile9.database;

import com.orm.dsl.Unique;
import com.orm.SugarRecord;

public class DownloadTable extends SugarRecord {
    public String familyCategoryId;
    public String familyId;
    @Unique
    public String fileId;
    public String jsonData;
    public int status;
    public int timestamp;
    /**
     * Kept as a plain integer count, set only through setUnzippedFiles.
     */
    public int unzippedFiles;

    public String getFamilyCategoryId() {
        return familyCategoryId;
    }

    public String getFamilyId(){
        return familyId;
    }

    public String getFileId(){
        return fileId;
    }

    public String getJsonData(){
        return jsonData;
    }

    public int getStatus(){
        return status;
    }

    public int getTimestamp(){
        return timestamp;
    }

    public int getUnzippedFiles() {
        return unzippedFiles;
    }

    public void setFamilyCategoryId(String familyCategoryId) {
        this.familyCategoryId = familyCategoryId;
    }

    public void setFamilyId(String familyId){
        this.familyId=familyId;
    }

    public void setFileId(String fileId){
        this.fileId=fileId;
    }

    public void setJsonData(String jsonData){
        this.jsonData=jsonData;
    }

    public void setStatus(int status){
        this.status=status;
    }

    public void setTimestamp(int timestamp){
        this.timestamp=timestamp;
    }

    public void setUnzippedFiles(int unzippedFiles){
        this.unzippedFiles=unzippedFiles;
    }
}
