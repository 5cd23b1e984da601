/*
 * defaultGson registers this adapter, so every DateTime in API JSON passes through it in both
 * directions.
 */
package cz.telvotor.meteocentrum.communication.adapters

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

import java.lang.reflect.Type

/**
 * Reads and writes joda DateTime as ISO-8601 text, keeping the offset the text gives.
 */
class DateTimeAdapter : JsonSerializer<DateTime>, JsonDeserializer<DateTime> {
    /**
     * toString writes ISO-8601 with milliseconds and the value's own offset, the same text that
     * the Retrofit string converter sends.
     */
    override fun serialize(src: DateTime, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonPrimitive(src.toString())

    /**
     * Non-string JSON makes asString throw, and malformed text makes parseDateTime throw.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): DateTime =
        ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(json.asString)
}
