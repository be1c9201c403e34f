package local.orderpopup;

public final class GoCoefficientLoginActivity extends GoLoginActivity {
    /**
     * Returns "coefficient", the other role GoSessionVault.role accepts.
     */
    @Override protected String role() { return "coefficient"; }
}
