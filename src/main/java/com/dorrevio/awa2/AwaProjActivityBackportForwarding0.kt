/*
 * Declares an empty class with no members, parameters or behavior.
 */
package com.dorrevio.awa2

class AwaProjActivityBackportForwarding0
