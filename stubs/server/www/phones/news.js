{"archive":"http://catalog.example/phones/news-2.zip"}
