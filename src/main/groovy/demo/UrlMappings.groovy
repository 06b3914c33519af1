/*
 * Routes REST-style verbs on any controller to its actions, fixed paths to printer and zvt
 * controller actions, and status codes 500 and 404 to error views.
 */
package demo

class UrlMappings {

	static mappings = {
		delete "/$controller/$id(.$format)?"(action: "delete")
		get "/$controller(.$format)?"(action: "doPrint")
		get "/$controller/$id(.$format)?"(action: "show")
		post "/$controller(.$format)?"(action: "doPrint")
		put "/$controller/$id(.$format)?"(action: "update")
		patch "/$controller/$id(.$format)?"(action: "patch")

		"/print"(controller: "printer", action: "print")
		"/pay"(controller: "zvt", action: "pay")
		"/abort"(controller: "zvt", action: "abort")
		"/getAllPrinters"(controller: "printer", action: "getAllPrinters")
		"/isApplicationAlive"(controller: "printer", action: "isApplicationAlive")

		"/setLogLevel/$logLevel"(controller: "printer", action: "setLogLevel")
		"/readLogLevel"(controller: "printer", action: "readLogLevel")

		"500"(view:'/error')
		"404"(view:'/notFound')
	}
}
