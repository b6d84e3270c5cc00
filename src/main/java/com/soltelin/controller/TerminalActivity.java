/*
 * Declares an empty class in the controller package, with no members.
 */
package com.soltelin.controller;

public class TerminalActivity {
	
	
}
