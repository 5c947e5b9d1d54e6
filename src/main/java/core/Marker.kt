/*
 * Empty marker type with no state or behavior.
 */
package core

class Marker
