package com.caltanix.sdk;

/**
 * Fully qualified names of optional plugin classes that take part in Application start-up.
 * {@link CGSdk#onApplicationCreate} resolves each one's singleton through
 * {@code getInstance()} and calls its instance method {@code onCreate(Context)}; a class that is
 * not in the build is skipped. None of the modules built with this SDK needs that hook, so the
 * lists are empty; a plugin that does adds its class name here.
 */
public final class ModuleClassNames {

    /** Classes set up in every build. */
    public static final String[] GLOBAL = {};

    /** Classes set up only in China builds ({@code ContextConstantUtils.IS_CHINA}). */
    public static final String[] CHINA = {};

    /** Classes set up only in builds outside China. */
    public static final String[] OVERSEAS = {};

    /**
     * The class only holds constants, and no instance is made. Entries must be fully qualified
     * names for the reflection lookup.
     */
    private ModuleClassNames() {
    }
}
