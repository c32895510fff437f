package expo.modules.appmetrics.networkrequests

// Tags a request that MetricsInterceptor already records.
object MetricsTag
