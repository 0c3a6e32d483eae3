package com.lo.couple

/** Code d'erreur renvoyé par le serveur, ou « network » / « server_error ». */
open class ApiException(val code: String) : Exception(code)
