package th.go.solnetix.app.library.service

/** The same server call as HttpService, under the name that the account and list screens use. */
class HttpServiceCompetition(fnName: String, json: String) : HttpService(fnName, json)
