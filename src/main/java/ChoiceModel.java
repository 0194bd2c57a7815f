/**
 * Marks the choice widgets (ChoiceGroup, SelectionList); it has no members.
 */
public interface ChoiceModel {
}
