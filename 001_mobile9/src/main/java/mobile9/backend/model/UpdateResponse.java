/*
 * Response fields for an update check: version and upgrade data, an uninstall list, migration
 * flags, the app key and a member.
 */
package mobile9.backend.model;

public class UpdateResponse extends Response {
	public String version;
	public String update;
	public boolean force_upgrade;
	public String upgrade;
	public String[] uninstall;
	public String migrate;
	public Boolean force_migrate;
	public String app_key;
	public String rpi;
	public String app;
	public boolean in_store;
	public Member member;
	public boolean is_police;
}
