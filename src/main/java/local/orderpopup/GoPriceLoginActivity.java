/*
 * Login screen for the "price" role, the value that GoSessionVault.role accepts alongside
 * "coefficient".
 */
package local.orderpopup;

public final class GoPriceLoginActivity extends GoLoginActivity {
    @Override protected String role() { return "price"; }
}
