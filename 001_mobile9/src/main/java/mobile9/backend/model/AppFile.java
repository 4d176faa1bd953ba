/*
 * An AppFile is a File that also carries an integer version code and a version name.
 */
package mobile9.backend.model;

public class AppFile extends File {

    public int version_code;
    public String version_name;
}
