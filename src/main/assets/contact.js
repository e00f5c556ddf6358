{"archive":"http://catalog.example/phones/contacts-1.zip"}
