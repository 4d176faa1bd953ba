/*
 * A plain holder for an app's name, package, class and icon strings, with no behavior of its own.
 */
package mobile9.adapter.model;

public class AppItemCache {

    public String appName;
    public String packageName;
    public String className;
    public String appIcon;

    public AppItemCache() { }
}
