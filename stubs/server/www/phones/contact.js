{"archive":"http://catalog.example/phones/contacts-2.zip"}
