/**
 * One run of text in an xTextBox: its text, style mode, width in pixels and line number.
 */
public class xEntry {
    public String text;
    public int mode;
    public int len;
    public int line;
}
