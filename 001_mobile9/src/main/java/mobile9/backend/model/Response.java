package mobile9.backend.model;

/**
 * Wrapper to any server response.
 */
public class Response {

    public String status;
    public String[] messages;

}
