package mobile9.backend.model;

/**
 * Place holder for all links objects.
 */
public class Links {

}
