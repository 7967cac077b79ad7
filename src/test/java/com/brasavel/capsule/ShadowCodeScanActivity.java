package com.brasavel.capsule;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import com.brasavel.capsule.ui.friend.CodeScanActivity;

/**
 * The code-scan screen's class loads zbar's native iconv library when it is first used. The JVM
 * has no such library (the zbar stand-in decodes with ZXing), so under Robolectric that static
 * initializer is skipped. Registered for every test in robolectric.properties.
 */
@Implements(CodeScanActivity.class)
public class ShadowCodeScanActivity extends ShadowActivity {

	@Implementation
	protected static void __staticInitializer__() {
	}
}
