package media

/** The names the browsers use for the one media summary and its type. */
typealias MediaSummaryInfo = MediaSummary
typealias TabItem = MediaSummary
typealias TabType = MediaType
