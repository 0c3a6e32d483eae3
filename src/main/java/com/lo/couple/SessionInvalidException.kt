package com.lo.couple

/** 401 avec un corps d'erreur de l'API : la session n'est plus valable. */
class SessionInvalidException : ApiException("unauthorized")
