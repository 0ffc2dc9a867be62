/*
 * Declares an empty final class in the main package with no members.
 */
package com.sollaren.customappbuilder.main;

public final class MainApp_ComponentTreeDeps {
}
