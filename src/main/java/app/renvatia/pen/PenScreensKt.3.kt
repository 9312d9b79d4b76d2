package app.renvatia.pen
