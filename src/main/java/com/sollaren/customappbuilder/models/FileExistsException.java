/*
 * Bare checked exception type; callers must catch or declare it.
 */
package com.sollaren.customappbuilder.models;

public class FileExistsException extends Exception {
}
