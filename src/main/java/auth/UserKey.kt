/*
 * Identifies a user by uid; storage code binds it to the uid column in its queries.
 */
package auth

class UserKey(val uid: String)
