/*
 * FamilyTopic is a Topic subtype that declares no members of its own.
 */
package mobile9.backend.model;

public class FamilyTopic extends Topic {

}
