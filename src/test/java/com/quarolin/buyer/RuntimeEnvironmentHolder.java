package com.quarolin.buyer;
class RuntimeEnvironmentHolder { static android.app.Application app() { return org.robolectric.RuntimeEnvironment.getApplication(); } }
