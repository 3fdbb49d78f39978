/**
 * Callback that receives the return string of a chosen SelectionBox row.
 */
public interface SelectionBoxInterface {
    // - Methods - //////////////////////////////////////////
    public void SelectionBoxResponse(String inSR);
}
