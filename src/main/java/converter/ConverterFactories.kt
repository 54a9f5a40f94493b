package converter

import retrofit2.Converter
import retrofit2.converter.gson.GsonConverterFactory

/** The body converter of the API client: Gson. */
object ConverterFactories {
    fun converterFactory(): Converter.Factory = GsonConverterFactory.create()
}
