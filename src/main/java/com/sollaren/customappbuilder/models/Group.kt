/*
 * Tree node for groups parsed by Gson, holding nested subGroups and the module types routed to the
 * group. Identity is groupId alone: equals and hashCode ignore every other field, so sets and maps
 * treat groups with the same id as one.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Group(
    @SerializedName(value = "GroupId", alternate = ["Id"])
    var groupId: Long = -1L,
    @SerializedName("Name")
    var name: String = "",
    @SerializedName("FullName")
    var fullName: String = "",
    @SerializedName("SubGroups")
    var subGroups: List<Group>? = listOf(),
    @SerializedName("RoutingModuleTypes")
    var routingModuleTypes: Array<ModuleType>? = arrayOf(),
    var parentGroupId: Long = -1L,
    var indent: Int = 0
): BaseModel(), Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class check, so an instance of a subclass never equals a Group.
        if (other?.javaClass != Group::class.java) return false

        other as Group

        return groupId == other.groupId
    }

    override fun hashCode(): Int {
        return groupId.hashCode()
    }

    fun hasMessageRoutingModuleType(): Boolean {
        // Returns false when routingModuleTypes is null.
        return routingModuleTypes?.contains(ModuleType.Messaging) ?: false
    }
}
