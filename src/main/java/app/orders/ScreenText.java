package app.orders;

/**
 * One text box read from the driver app's screen, with its bounds in pixels. The card address
 * repairs read the same box by letters: a the text, b top, c left, d bottom, e right.
 */
public final class ScreenText {
    public final String text;
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    public final String a;
    public final int b;
    public final int c;
    public final int d;
    public final int e;

    public ScreenText(String text, int left, int top, int right, int bottom) {
        this.text = text;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.a = text;
        this.b = top;
        this.c = left;
        this.d = bottom;
        this.e = right;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ScreenText)) return false;
        ScreenText that = (ScreenText) o;
        return left == that.left && top == that.top && right == that.right && bottom == that.bottom && text.equals(that.text);
    }

    @Override
    public int hashCode() {
        return (((text.hashCode() * 31 + left) * 31 + top) * 31 + right) * 31 + bottom;
    }

    @Override
    public String toString() {
        return "ScreenText(text=" + text + ", left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + ")";
    }
}
