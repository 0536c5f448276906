/*
 * Declares App, a public class with no fields or methods.
 */
package com.ralveren.slickcooler;

public class App {
}
