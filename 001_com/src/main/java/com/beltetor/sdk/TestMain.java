/*
 * Gathers every test class in this package and its subpackages into one suite for the Android test
 * runner.
 */
package com.beltetor.sdk;

import android.test.suitebuilder.TestSuiteBuilder;

import junit.framework.Test;
import junit.framework.TestSuite;

public class TestMain extends TestSuite {

	public static Test suite() {
		return new TestSuiteBuilder(TestMain.class).includeAllPackagesUnderHere().build();
	}

}
