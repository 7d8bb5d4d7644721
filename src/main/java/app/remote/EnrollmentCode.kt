package app.remote

// A code another device signs in with: the code, the URL its QR carries and when it expires.
data class EnrollmentCode(val code: String, val enrollUrl: String, val expiresAt: String?)
