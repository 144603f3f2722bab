package com.zendesk.sdk.support;

/**
 * The app's help center / support screen, opened from the drawer's help row. It is the Zendesk
 * SDK's support screen as is, declared in the app so the app's manifest and theme apply to it.
 */
public class BasisSupportActivity extends SupportActivity {
}
