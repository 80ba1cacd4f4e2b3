/*
 * Maps the claim result strings returned by the server to enum constants.
 */
package app.export2

enum class ClaimStatus(val code: String) {
    success("success"), success_already_applied("success-already-applied"),
    failed_no_tickets("failed-no-tickets"), failed_held_tickets("failed-held-tickets"),
    failed_claim_exists("failed-claim-exists");

    companion object {
        /**
         * Throws NoSuchElementException when no constant has a matching code.
         */
        fun fromCode(str: String): ClaimStatus {
            return values().first { it.code == str }
        }
    }
}
