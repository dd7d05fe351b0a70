// The handler of custom events and its event stand in 003 as EventHandler and CustomEvent: these
// are the main version's names for them.
package tv.belsario.api.session

typealias BelsarioEventHandler = EventHandler

typealias CustomEvent = BelsarioEvent
