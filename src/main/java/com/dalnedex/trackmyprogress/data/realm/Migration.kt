package com.dalnedex.trackmyprogress.data.realm

import io.realm.DynamicRealm
import io.realm.RealmMigration

/**
 * Brings a stored Realm up to the current model: fields that later versions added get their defaults.
 */
class Migration : RealmMigration {

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.schema
        schema.get("ParamUnit")?.run {
            if (!hasField("deletable")) addField("deletable", Boolean::class.javaPrimitiveType)
        }
        schema.get("Param")?.run {
            if (!hasField("position")) addField("position", Int::class.javaPrimitiveType)
            if (!hasField("shareLinkEnabled")) addField("shareLinkEnabled", Boolean::class.javaPrimitiveType)
        }
    }
}
