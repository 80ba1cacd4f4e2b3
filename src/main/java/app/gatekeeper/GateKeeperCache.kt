/*
 * Keeps gate keepers per app id, each set stored as a map keyed by name, so a later entry with a
 * duplicate name replaces the earlier one.
 */
package app.gatekeeper

import java.util.concurrent.ConcurrentHashMap

class GateKeeperCache(){
    private val cache: ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>> = ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>>()

    fun getGateKeepers(appId :String):List<GateKeeper>?{
        // Returns null for an unknown app id, and the list order follows map iteration, not the
        // original input order.
        return cache.get(appId)?.map { it.value }
    }

    fun setGateKeepers(appId: String, gateKeeperList: List<GateKeeper>){
        val gateKeeperMap = ConcurrentHashMap<String, GateKeeper>()
        gateKeeperList.forEach{
            gateKeeperMap[it.name] = it
        }
        cache.put(appId, gateKeeperMap)
    }
}
